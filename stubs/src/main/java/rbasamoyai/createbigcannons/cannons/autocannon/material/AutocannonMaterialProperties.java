// Stand-in for Create Big Cannons' AutocannonMaterialProperties.
package rbasamoyai.createbigcannons.cannons.autocannon.material;

public record AutocannonMaterialProperties(float baseSpeed, float baseSpread, int maxSpeedIncreases,
        float speedIncreasePerBarrel, float spreadReductionPerBarrel, int maxBarrelLength, int projectileLifetime) {
}
