package com.privavel.mannedcannons;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;

final class Operators {

    /** Entity types from other mods that count as our side. */
    private static final Set<String> ALLIED_TYPES = Set.of(
            "guardvillagers:guard"
    );

    private Operators() {
    }

    static boolean isOperator(Entity entity) {
        // Removed, dead and baby mobs never operate a station.
        if (!(entity instanceof Mob mob)
                || mob.isRemoved()
                || !mob.isAlive()
                || mob.isBaby()) {
            return false;
        }
        // An exact tag match: crew carrying "ambush_ship_crew" operate only when the config allows
        // it.
        if (!MannedCannonsConfig.ALLOW_AMBUSH_SHIP_CREW_OPERATORS.get()
                && entity.getTags().contains("ambush_ship_crew")) {
            return false;
        }
        // Players are friendly bystanders but never operators, since only mobs pass the check
        // above.
        return mob instanceof Villager || isAlliedType(mob);
    }

    /** Whether an entity is on our side and must not be hit: players, villagers and allied types. */
    static boolean isFriendlyBystander(Entity entity) {
        return entity instanceof Player
                || entity instanceof Villager
                || isAlliedType(entity);
    }

    private static boolean isAlliedType(Entity entity) {
        if (entity == null) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        // Compared as the "namespace:path" string against ALLIED_TYPES.
        return id != null && ALLIED_TYPES.contains(id.toString());
    }

    /** Whether the given target belongs to our side. */
    static boolean attackingOurSide(LivingEntity target) {
        return target != null && isFriendlyBystander(target);
    }
}
