// Stand-in for Create Big Cannons' powder charge block: a propellant with fixed power, stress and spread.
package rbasamoyai.createbigcannons.munitions.big_cannon.propellant;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;

public class PowderChargeBlock extends Block implements BigCannonPropellantBlock {
    private final float power;
    private final float stress;
    private final float spread;

    public PowderChargeBlock(float power, float stress, float spread) {
        super(true);
        this.power = power;
        this.stress = stress;
        this.spread = spread;
    }

    @Override
    public boolean canBeIgnited(StructureBlockInfo data, Direction direction) {
        // Always true here; the mod's powder charge can be ignited only along its axis.
        return true;
    }

    @Override
    public float getChargePower(StructureBlockInfo data) {
        return power;
    }

    @Override
    public float getStressOnCannon(StructureBlockInfo data) {
        return stress;
    }

    @Override
    public float getSpread(StructureBlockInfo data) {
        return spread;
    }
}
