// Stand-in for Minecraft's CompoundTag: named values kept in memory.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CompoundTag {
    private final Map<String, Object> values = new HashMap<>();

    public void putUUID(String key, UUID value) {
        values.put(key, value);
    }

    public boolean hasUUID(String key) {
        return values.get(key) instanceof UUID;
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    /** False when absent, as in the game. */
    public boolean getBoolean(String key) {
        return values.get(key) instanceof Boolean value && value;
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    /** Empty when absent, as in the game. */
    public String getString(String key) {
        return values.get(key) instanceof String value ? value : "";
    }
}
