// Stand-in for Minecraft 1.20.1's ResourceManager: reads files across the selected packs.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    Set<String> getNamespaces();

    /** getResource(id): the top-most pack's copy. */
    Optional<Resource> m_213713_(ResourceLocation id);

    /** getResourceStack(id): every pack's copy, lowest pack first. */
    List<Resource> m_213829_(ResourceLocation id);

    /** listResources(folder, filter): the top-most copy of each file under the folder, in every namespace. */
    Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter);
}
