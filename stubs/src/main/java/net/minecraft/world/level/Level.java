// Stand-in for Minecraft's Level: blocks, block entities, entities, chunks and block traces.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = new ResourceKey<>(ResourceLocation.parse("minecraft:overworld"));

    protected final List<Entity> entities = new ArrayList<>();
    protected final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    protected long gameTime;
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Set<ChunkPosKey> unloadedChunks = new HashSet<>();

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public boolean isClientSide() {
        // Always false here; Minecraft's Level returns its own client-side flag.
        return false;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public long getGameTime() {
        return gameTime;
    }

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // Flags are ignored and no neighbour update runs; Minecraft returns false when the state
        // is unchanged.
        blocks.put(pos.immutable(), state);
        return true;
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(this);
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    public void scheduleTick(BlockPos pos, Block block, int delay) {
        scheduledTicks.add(new ScheduledTick(pos.immutable(), block, gameTime + delay));
    }

    /** Whether a powered button stands next to the position. */
    public boolean hasNeighborSignal(BlockPos pos) {
        // Only an adjacent powered ButtonBlock counts here; Minecraft takes redstone signal from
        // any neighbouring source.
        for (Direction direction : Direction.values()) {
            BlockState state = getBlockState(pos.relative(direction));
            if (state.getBlock() instanceof ButtonBlock && state.getValue(ButtonBlock.POWERED)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasChunk(int x, int z) {
        // Every chunk is loaded until unloadChunk, which only this stub has, names it.
        return !unloadedChunks.contains(new ChunkPosKey(x, z));
    }

    public boolean isLoaded(BlockPos pos) {
        ChunkPos chunk = new ChunkPos(pos);
        return hasChunk(chunk.x, chunk.z);
    }

    public void unloadChunk(int x, int z) {
        unloadedChunks.add(new ChunkPosKey(x, z));
    }

    /** The first solid block the segment enters, or a miss at its end. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        BlockHitResult nearest = new BlockHitResult(context.getTo(), null);
        double nearestDistance = Double.MAX_VALUE;
        // Scans every stored block as a full cube; Minecraft steps along the segment using
        // collision shapes and the fluid mode.
        for (Map.Entry<BlockPos, BlockState> block : blocks.entrySet()) {
            BlockPos pos = block.getKey();
            if (!block.getValue().getBlock().isSolid()) {
                continue;
            }
            Optional<Vec3> hit = new AABB(pos.getX(), pos.getY(), pos.getZ(),
                    pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1).clip(from, context.getTo());
            if (hit.isPresent() && hit.get().distanceToSqr(from) < nearestDistance) {
                nearestDistance = hit.get().distanceToSqr(from);
                nearest = new BlockHitResult(hit.get(), pos);
            }
        }
        return nearest;
    }

    public boolean addFreshEntity(Entity entity) {
        entities.add(entity);
        // The event is posted after the entity is added and its cancellation is ignored; NeoForge
        // skips a cancelled entity and returns false.
        NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this));
        return true;
    }

    public void removeEntity(Entity entity) {
        if (entities.remove(entity)) {
            NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        }
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : List.copyOf(entities)) {
            if (type.isInstance(entity) && box.intersects(entity.getBoundingBox()) && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = getEntitiesOfClass(Entity.class, box, filter);
        found.remove(except);
        return found;
    }

    protected record ScheduledTick(BlockPos pos, Block block, long dueAt) {
    }

    private record ChunkPosKey(int x, int z) {
    }
}
