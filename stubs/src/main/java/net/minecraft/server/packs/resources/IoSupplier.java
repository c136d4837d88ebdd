// Stand-in for Minecraft 1.20.1's IoSupplier: opens a pack file on demand.
package net.minecraft.server.packs.resources;

import java.io.IOException;

@FunctionalInterface
public interface IoSupplier<T> {
    T get() throws IOException;
}
