// Stand-in for Create Big Cannons' AbstractAutocannonBreechBlockEntity: rounds queued to feed, and a magazine.
package rbasamoyai.createbigcannons.cannons.autocannon.breech;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public class AbstractAutocannonBreechBlockEntity extends BlockEntity {
    private final Deque<ItemStack> inputBuffer = new ArrayDeque<>();
    private ItemStack magazine = ItemStack.EMPTY;

    public AbstractAutocannonBreechBlockEntity(BlockPos pos) {
        super(pos);
    }

    public Deque<ItemStack> getInputBuffer() {
        return inputBuffer;
    }

    public ItemStack getMagazine() {
        return magazine;
    }

    public void setMagazine(ItemStack magazine) {
        this.magazine = magazine;
    }
}
