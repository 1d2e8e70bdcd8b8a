// Stand-in for Minecraft's BuiltInRegistries: the entity type registry's id lookup.
package net.minecraft.core.registries;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

public final class BuiltInRegistries {
    public static final EntityTypes ENTITY_TYPE = new EntityTypes();

    private BuiltInRegistries() {
    }

    public static final class EntityTypes {
        private EntityTypes() {
        }

        /**
         * Null gives null; Minecraft gives its default key.
         */
        public ResourceLocation getKey(EntityType type) {
            return type == null ? null : type.id();
        }
    }
}
