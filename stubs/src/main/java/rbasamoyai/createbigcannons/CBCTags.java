// Stand-in for Create Big Cannons' CBCTags: the block tag of spread-reducing barrels.
package rbasamoyai.createbigcannons;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public final class CBCTags {
    private CBCTags() {
    }

    public static final class CBCBlockTags {
        public static final TagKey<Block> REDUCES_SPREAD =
                new TagKey<>(ResourceLocation.parse("createbigcannons:reduces_spread"));

        private CBCBlockTags() {
        }
    }
}
