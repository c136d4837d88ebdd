// Stand-in for Minecraft 1.20.1's CloseableResourceManager.
package net.minecraft.server.packs.resources;

public interface CloseableResourceManager extends ResourceManager, AutoCloseable {
    @Override
    void close();
}
