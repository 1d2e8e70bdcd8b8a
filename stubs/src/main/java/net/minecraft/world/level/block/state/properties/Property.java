// Stand-in for Minecraft's block state Property: a named value with a default.
package net.minecraft.world.level.block.state.properties;

public record Property<T>(String name, T defaultValue) {
}
