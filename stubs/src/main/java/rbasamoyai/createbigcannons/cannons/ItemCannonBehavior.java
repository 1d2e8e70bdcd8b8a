// Stand-in for Create Big Cannons' ItemCannonBehavior: an autocannon barrel takes no round while something sits in it.
package rbasamoyai.createbigcannons.cannons;

import net.minecraft.world.item.ItemStack;

public record ItemCannonBehavior(ItemStack loaded) {
    public boolean canLoadItem(ItemStack stack) {
        return loaded.isEmpty();
    }
}
