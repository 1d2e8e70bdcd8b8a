// Stand-in for Minecraft's EntityType: an entity kind's id and size.
package net.minecraft.world.entity;

import net.minecraft.resources.ResourceLocation;

/**
 * Equal by id and size here; Minecraft compares types by identity.
 */
public record EntityType(ResourceLocation id, float width, float height) {
    public static final EntityType VILLAGER = new EntityType("minecraft:villager", 0.6f, 1.95f);
    public static final EntityType ZOMBIE = new EntityType("minecraft:zombie", 0.6f, 1.95f);
    public static final EntityType PLAYER = new EntityType("minecraft:player", 0.6f, 1.8f);

    public EntityType(String id, float width, float height) {
        this(ResourceLocation.parse(id), width, height);
    }

    public String toShortString() {
        return id.getPath();
    }
}
