// Stand-in for Create Big Cannons' AutocannonAmmoItem: a round's properties and the projectile it becomes.
package rbasamoyai.createbigcannons.munitions.autocannon;

import java.util.function.Function;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import rbasamoyai.createbigcannons.munitions.autocannon.config.AutocannonProjectilePropertiesComponent;

public class AutocannonAmmoItem extends Item {
    private final AutocannonProjectilePropertiesComponent properties;
    private final Function<Level, AbstractAutocannonProjectile> projectile;

    public AutocannonAmmoItem(AutocannonProjectilePropertiesComponent properties,
                              Function<Level, AbstractAutocannonProjectile> projectile) {
        this.properties = properties;
        this.projectile = projectile;
    }

    public AutocannonProjectilePropertiesComponent getAutocannonProperties(ItemStack stack) {
        return properties;
    }

    /**
     * Ignores the stack, unlike the mod's rounds, which can read it (a fuze, for one).
     */
    public AbstractAutocannonProjectile getAutocannonProjectile(ItemStack stack, Level level) {
        return projectile.apply(level);
    }
}
