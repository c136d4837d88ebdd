// Stand-in for Minecraft 1.20.1's MultiPackResourceManager: one FallbackResourceManager per namespace.
package net.minecraft.server.packs.resources;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public class MultiPackResourceManager implements CloseableResourceManager {
    private final Map<String, FallbackResourceManager> namespacedManagers;
    private final List<PackResources> packs;

    public MultiPackResourceManager(PackType type, List<PackResources> packs) {
        this.packs = List.copyOf(packs);
        Map<String, FallbackResourceManager> managers = new HashMap<>();
        // Each pack is pushed only into the namespaces it lists, and its pack.mcmeta filter
        // section is never read, so no pack can hide files of the packs below it as it can in the
        // game.
        for (PackResources pack : this.packs) {
            for (String namespace : pack.m_5698_(type)) {
                managers.computeIfAbsent(namespace, ignored -> new FallbackResourceManager(type, namespace)).m_215377_(pack);
            }
        }
        this.namespacedManagers = managers;
    }

    public List<PackResources> listPacks() {
        return packs;
    }

    @Override
    public Set<String> getNamespaces() {
        return namespacedManagers.keySet();
    }

    @Override
    public Optional<Resource> m_213713_(ResourceLocation id) {
        FallbackResourceManager manager = namespacedManagers.get(id.m_135827_());
        return manager == null ? Optional.empty() : manager.m_213713_(id);
    }

    @Override
    public List<Resource> m_213829_(ResourceLocation id) {
        FallbackResourceManager manager = namespacedManagers.get(id.m_135827_());
        return manager == null ? List.of() : manager.m_213829_(id);
    }

    @Override
    public Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>();
        for (FallbackResourceManager manager : namespacedManagers.values()) {
            found.putAll(manager.m_214159_(folder, filter));
        }
        return found;
    }

    @Override
    public void close() {
        packs.forEach(PackResources::close);
    }
}
