// Stand-in for Forge 47's IForgeRegistry: ids to entries.
package net.minecraftforge.registries;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public class IForgeRegistry<T> {
    private final Map<ResourceLocation, T> entries = new LinkedHashMap<>();

    /**
     * Entries can be registered at any time here, whereas Forge's registries are frozen once
     * loading ends.
     */
    public synchronized void register(ResourceLocation id, T value) {
        entries.put(id, value);
    }

    public synchronized T getValue(ResourceLocation id) {
        return entries.get(id);
    }

    public synchronized ResourceLocation getKey(T value) {
        for (Map.Entry<ResourceLocation, T> entry : entries.entrySet()) {
            if (entry.getValue() == value) {
                return entry.getKey();
            }
        }
        return null;
    }

    public synchronized Set<ResourceLocation> getKeys() {
        return Collections.unmodifiableSet(new java.util.LinkedHashSet<>(entries.keySet()));
    }
}
