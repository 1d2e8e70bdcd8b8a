// Stand-in for Create Big Cannons' BigCannonMaterialProperties.
package rbasamoyai.createbigcannons.cannons.big_cannons.material;

public record BigCannonMaterialProperties(float spreadReductionPerBarrel, float minimumSpread) {
}
