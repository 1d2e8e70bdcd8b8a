// Stand-in for Minecraft's Blocks: the ready block instances.
package net.minecraft.world.level.block;

public final class Blocks {
    /**
     * Plain unregistered instances; Minecraft's Blocks registers each one.
     */
    public static final Block AIR = new Block(false);
    public static final Block STONE = new Block(true);
    public static final ButtonBlock STONE_BUTTON = new ButtonBlock();
    public static final RedStoneWireBlock REDSTONE_WIRE = new RedStoneWireBlock();
    public static final RepeaterBlock REPEATER = new RepeaterBlock();
    public static final ComparatorBlock COMPARATOR = new ComparatorBlock();

    private Blocks() {
    }
}
