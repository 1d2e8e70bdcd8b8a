// Stand-in for Create Big Cannons' BigCannonPropellantBlock: what a loaded charge adds to a shot.
package rbasamoyai.createbigcannons.munitions.big_cannon.propellant;

import net.minecraft.core.Direction;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;

public interface BigCannonPropellantBlock {
    boolean canBeIgnited(StructureBlockInfo data, Direction direction);

    float getChargePower(StructureBlockInfo data);

    float getStressOnCannon(StructureBlockInfo data);

    float getSpread(StructureBlockInfo data);
}
