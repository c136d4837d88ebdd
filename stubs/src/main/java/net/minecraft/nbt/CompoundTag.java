// Stand-in for Minecraft 1.20.1's CompoundTag: named values (strings, numbers, nested tags, lists).
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CompoundTag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Set<String> getAllKeys() {
        return values.keySet();
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    /** "" when absent or not a string, as vanilla does. */
    public String getString(String key) {
        return values.get(key) instanceof String value ? value : "";
    }

    /** 0 when absent or not a number, as vanilla does. */
    public int getInt(String key) {
        return values.get(key) instanceof Number value ? value.intValue() : 0;
    }

    public CompoundTag getCompound(String key) {
        return values.get(key) instanceof CompoundTag value ? value : new CompoundTag();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
