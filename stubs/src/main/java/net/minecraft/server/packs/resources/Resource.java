// Stand-in for Minecraft 1.20.1's Resource: one pack's copy of a file.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.server.packs.PackResources;

/**
 * Unlike vanilla's Resource, this stub keeps no metadata supplier and has no metadata(),
 * sourcePackId() or isBuiltin().
 */
public class Resource {
    private final PackResources source;
    private final IoSupplier<InputStream> streamSupplier;

    public Resource(PackResources source, IoSupplier<InputStream> streamSupplier) {
        this.source = source;
        this.streamSupplier = streamSupplier;
    }

    public InputStream open() throws IOException {
        return streamSupplier.get();
    }

    /** openAsReader() */
    public BufferedReader m_215508_() throws IOException {
        return new BufferedReader(new InputStreamReader(open(), StandardCharsets.UTF_8));
    }

    /** source() */
    public PackResources m_247173_() {
        return source;
    }
}
