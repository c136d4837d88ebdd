// Stand-in for Minecraft 1.20.1's PackResources: one pack's files under <type directory>/<namespace>/<path>.
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

public interface PackResources extends AutoCloseable {
    /** getNamespaces(PackType) */
    Set<String> m_5698_(PackType type);

    /** The file at the id, or null when this pack lacks it. */
    IoSupplier<InputStream> getResource(PackType type, ResourceLocation id);

    /** Hands every file under namespace/folder to the output. */
    void listResources(PackType type, String namespace, String folder, BiConsumer<ResourceLocation, IoSupplier<InputStream>> output);

    String packId();

    @Override
    default void close() {
    }
}
