// Stand-in for Create Big Cannons' IntegratedPropellantProjectile: a shell that carries its own charge.
package rbasamoyai.createbigcannons.munitions.big_cannon.propellant;

public interface IntegratedPropellantProjectile {
    float getChargePower();

    float getStressOnCannon();

    float getSpread();
}
