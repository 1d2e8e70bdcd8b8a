// Stand-in for Create Big Cannons' AutocannonAmmoContainerItem: a magazine of main and tracer rounds.
package rbasamoyai.createbigcannons.munitions.autocannon.ammo_container;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class AutocannonAmmoContainerItem extends Item {
    private final ItemStack main;
    private final ItemStack tracer;

    public AutocannonAmmoContainerItem(ItemStack main, ItemStack tracer) {
        this.main = main;
        this.tracer = tracer;
    }

    /**
     * Reads the item, not the stack; the mod reads each stack's contents.
     */
    public static ItemStack getMainAmmoStack(ItemStack container) {
        return ((AutocannonAmmoContainerItem) container.getItem()).main;
    }

    public static ItemStack getTracerAmmoStack(ItemStack container) {
        return ((AutocannonAmmoContainerItem) container.getItem()).tracer;
    }
}
