// Stand-in for Minecraft's TagKey: the id of a tag that blocks may carry.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceLocation location) {
}
