// Stand-in for AMBUSH's AmbushFactions: vessels of one faction, named in their user data, spare each other.
package com.tiyunsol.ambush;

import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class AmbushFactions {
    private static final String FACTION = "ambush_faction";

    private AmbushFactions() {
    }

    public static boolean mayTarget(Level level, ServerSubLevel source, ServerSubLevel candidate) {
        return !sameFaction(source.getUserDataTag().getString(FACTION), candidate);
    }

    /** An entity belongs to the vessel it stands in, if any. */
    public static boolean mayTargetEntity(Level level, ServerSubLevel source, Entity candidate) {
        String faction = source.getUserDataTag().getString(FACTION);
        return !(SableCompanion.INSTANCE.getContaining(level, candidate.position()) instanceof ServerSubLevel vessel)
                || !sameFaction(faction, vessel);
    }

    private static boolean sameFaction(String faction, ServerSubLevel other) {
        return !faction.isEmpty() && faction.equals(other.getUserDataTag().getString(FACTION));
    }
}
