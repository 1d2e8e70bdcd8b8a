// Stand-in for Minecraft's BlockStateProperties: the shared properties the blocks here use.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public final class BlockStateProperties {
    public static final Property<Boolean> POWERED = new Property<>("powered", false);
    public static final Property<AttachFace> ATTACH_FACE = new Property<>("face", AttachFace.WALL);
    public static final Property<Direction> HORIZONTAL_FACING = new Property<>("facing", Direction.NORTH);
    /**
     * Record-equal to HORIZONTAL_FACING here, so both read one state value; Minecraft's two are
     * distinct.
     */
    public static final Property<Direction> FACING = new Property<>("facing", Direction.NORTH);

    private BlockStateProperties() {
    }
}
