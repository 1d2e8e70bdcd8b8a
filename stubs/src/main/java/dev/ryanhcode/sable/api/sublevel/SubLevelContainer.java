// Stand-in for Sable's SubLevelContainer: the vessels of one level.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.Level;

public abstract class SubLevelContainer {
    private static final Map<Level, ServerSubLevelContainer> CONTAINERS = new WeakHashMap<>();
    private final List<SubLevel> subLevels = new ArrayList<>();

    public static ServerSubLevelContainer getContainer(Level level) {
        return CONTAINERS.computeIfAbsent(level, key -> new ServerSubLevelContainer());
    }

    public List<SubLevel> getAllSubLevels() {
        return subLevels;
    }
}
