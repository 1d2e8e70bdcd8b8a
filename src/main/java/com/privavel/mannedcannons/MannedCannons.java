/*
 * Mod entry point: the constructor registers the SERVER config spec with the mod container first,
 * then calls MannedCannonsEvents.register() to hook the mod's events.
 */
package com.privavel.mannedcannons;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

@Mod(MannedCannons.MOD_ID)
public final class MannedCannons {

    public static final String MOD_ID = "manned_cannons";

    public MannedCannons(IEventBus modBus, ModContainer container) {
        container.registerConfig(ModConfig.Type.SERVER, MannedCannonsConfig.SPEC);
        MannedCannonsEvents.register();
    }
}
