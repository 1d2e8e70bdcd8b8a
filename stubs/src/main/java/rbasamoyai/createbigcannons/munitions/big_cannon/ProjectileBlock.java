// Stand-in for Create Big Cannons' ProjectileBlock: a shot of one or more parts loaded into the bore.
package rbasamoyai.createbigcannons.munitions.big_cannon;

import java.util.List;
import java.util.function.Function;

import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;

public class ProjectileBlock<T extends AbstractBigCannonProjectile> extends Block {
    private final int parts;
    private final Function<Level, T> projectile;

    public ProjectileBlock(int parts, Function<Level, T> projectile) {
        super(true);
        this.parts = parts;
        this.projectile = projectile;
    }

    public boolean isComplete(List<StructureBlockInfo> blocks, Direction direction) {
        return blocks.size() >= parts;
    }

    /**
     * Ignores the blocks; the mod reads the shell's data, such as its fuze, from them.
     */
    public T getProjectile(Level level, List<StructureBlockInfo> blocks) {
        return projectile.apply(level);
    }
}
