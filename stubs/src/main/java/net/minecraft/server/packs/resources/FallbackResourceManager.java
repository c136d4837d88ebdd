// Stand-in for Minecraft 1.20.1's FallbackResourceManager: the packs of one namespace, later packs on top.
package net.minecraft.server.packs.resources;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public class FallbackResourceManager implements ResourceManager {
    private final List<PackResources> fallbacks = new ArrayList<>();
    private final PackType type;
    private final String namespace;

    public FallbackResourceManager(PackType type, String namespace) {
        this.type = type;
        this.namespace = namespace;
    }

    /** push(PackResources) */
    public void m_215377_(PackResources pack) {
        fallbacks.add(pack);
    }

    @Override
    public Set<String> getNamespaces() {
        return Set.of(namespace);
    }

    @Override
    public Optional<Resource> m_213713_(ResourceLocation id) {
        // The search runs from the last pushed pack down, and the first hit wins; the pack.mcmeta
        // filter sections are not applied, unlike the game, where they hide lower packs' files.
        for (int i = fallbacks.size() - 1; i >= 0; i--) {
            PackResources pack = fallbacks.get(i);
            IoSupplier<InputStream> supplier = pack.getResource(type, id);
            if (supplier != null) {
                return Optional.of(new Resource(pack, supplier));
            }
        }
        return Optional.empty();
    }

    @Override
    public List<Resource> m_213829_(ResourceLocation id) {
        List<Resource> stack = new ArrayList<>();
        for (PackResources pack : fallbacks) {
            IoSupplier<InputStream> supplier = pack.getResource(type, id);
            if (supplier != null) {
                stack.add(new Resource(pack, supplier));
            }
        }
        return stack;
    }

    @Override
    public Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>();
        for (PackResources pack : fallbacks) {
            pack.listResources(type, namespace, folder, (id, supplier) -> {
                if (filter.test(id)) {
                    found.put(id, new Resource(pack, supplier));
                }
            });
        }
        return found;
    }
}
