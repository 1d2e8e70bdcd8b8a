// Stand-in for Minecraft's Block: solid or not, with tags, properties and neighbour/tick hooks.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class Block {
    private final boolean solid;
    private final Set<TagKey<Block>> tags;
    private final BlockState defaultState;

    @SafeVarargs
    public Block(boolean solid, TagKey<Block>... tags) {
        this(solid, List.of(), tags);
    }

    @SafeVarargs
    protected Block(boolean solid, List<Property<?>> properties, TagKey<Block>... tags) {
        this.solid = solid;
        this.tags = Set.of(tags);
        Map<Property<?>, Object> defaults = new HashMap<>();
        properties.forEach(property -> defaults.put(property, property.defaultValue()));
        this.defaultState = new BlockState(this, defaults);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    /** Whether the block has a full-cube collider that stops a trace. */
    public boolean isSolid() {
        return solid;
    }

    public boolean hasTag(TagKey<Block> tag) {
        return tags.contains(tag);
    }

    /** Called when a block next to this one changes. */
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, BlockPos neighborPos,
                                boolean moving) {
    }

    /** Called when a tick scheduled for this block is due. */
    public void tick(BlockState state, ServerLevel level, BlockPos pos) {
    }
}
