// Stand-in for KubeJS 6's VirtualKubeJSDataPack: an in-memory data pack that scripts and plugins write files into.
package dev.latvian.mods.kubejs.script.data;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiConsumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;

public class VirtualKubeJSDataPack implements PackResources {
    private final boolean high;
    private final Map<ResourceLocation, String> locationToData = new HashMap<>();
    private final Map<String, String> pathToData = new HashMap<>();
    private final Set<String> namespaces = new HashSet<>();

    public VirtualKubeJSDataPack(boolean high) {
        this.high = high;
    }

    /** Adds data/<namespace>/<path> with the content; the id is the full file id. */
    public void addData(ResourceLocation id, String content) {
        locationToData.put(id, content);
        pathToData.put("data/" + id.m_135827_() + "/" + id.m_135815_(), content);
        namespaces.add(id.m_135827_());
    }

    @Override
    public Set<String> m_5698_(PackType type) {
        return type == PackType.SERVER_DATA ? Collections.unmodifiableSet(namespaces) : Set.of();
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, ResourceLocation id) {
        return type == PackType.SERVER_DATA ? open(locationToData.get(id)) : null;
    }

    @Override
    public void listResources(PackType type, String namespace, String folder, BiConsumer<ResourceLocation, IoSupplier<InputStream>> output) {
        if (type == PackType.SERVER_DATA) {
            list(locationToData, namespace, folder, output);
        }
    }

    @Override
    public String packId() {
        return "kubejs:virtual_data_" + (high ? "high" : "low");
    }

    public static IoSupplier<InputStream> open(String content) {
        return content == null ? null : () -> new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
    }

    /** Hands every file of the namespace under folder/ to the output, in id order. */
    public static void list(Map<ResourceLocation, String> files, String namespace, String folder, BiConsumer<ResourceLocation, IoSupplier<InputStream>> output) {
        new TreeMap<>(files).forEach((id, content) -> {
            if (id.m_135827_().equals(namespace) && id.m_135815_().startsWith(folder + "/")) {
                output.accept(id, open(content));
            }
        });
    }
}
