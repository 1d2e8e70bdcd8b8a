// Stand-in for Create Big Cannons' BigCannonMaterial.
package rbasamoyai.createbigcannons.cannons.big_cannons.material;

public record BigCannonMaterial(String name, BigCannonMaterialProperties properties) {
}
