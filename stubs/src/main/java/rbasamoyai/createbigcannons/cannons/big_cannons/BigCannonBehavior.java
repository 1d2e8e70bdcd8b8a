// Stand-in for Create Big Cannons' BigCannonBehavior: what is loaded in a cannon block (air when empty).
package rbasamoyai.createbigcannons.cannons.big_cannons;

import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;

public record BigCannonBehavior(StructureBlockInfo block) {
}
