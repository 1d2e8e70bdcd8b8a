// Stand-in for Minecraft's RedStoneWireBlock: redstone dust.
package net.minecraft.world.level.block;

public class RedStoneWireBlock extends Block {
    public RedStoneWireBlock() {
        super(false);
    }
}
