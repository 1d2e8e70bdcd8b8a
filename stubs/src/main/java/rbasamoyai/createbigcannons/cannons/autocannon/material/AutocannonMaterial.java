// Stand-in for Create Big Cannons' AutocannonMaterial.
package rbasamoyai.createbigcannons.cannons.autocannon.material;

public record AutocannonMaterial(String name, AutocannonMaterialProperties properties) {
}
