// Stand-in for Create Big Cannons' AutocannonProjectilePropertiesComponent.
package rbasamoyai.createbigcannons.munitions.autocannon.config;

public record AutocannonProjectilePropertiesComponent(boolean canSquib) {
}
