// Stand-in for KubeJS 6's AssetJsonGenerator: collects generated client asset files, e.g. lang files.
package dev.latvian.mods.kubejs.generator;

import com.google.gson.JsonElement;

import dev.latvian.mods.kubejs.script.data.VirtualKubeJSDataPack;
import dev.latvian.mods.kubejs.util.JsonIO;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiConsumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;

public class AssetJsonGenerator {
    private final Map<ResourceLocation, String> files = new LinkedHashMap<>();

    /** Writes assets/<namespace>/<path>.json. */
    public void json(ResourceLocation id, JsonElement json) {
        files.put(new ResourceLocation(id.m_135827_(), id.m_135815_() + ".json"), JsonIO.toString(json));
    }

    /** The files written so far as a CLIENT_RESOURCES pack. */
    public PackResources toPack() {
        Map<ResourceLocation, String> data = Map.copyOf(files);
        Set<String> namespaces = new TreeSet<>();
        data.keySet().forEach(id -> namespaces.add(id.m_135827_()));
        return new PackResources() {
            @Override
            public Set<String> m_5698_(PackType type) {
                return type == PackType.CLIENT_RESOURCES ? namespaces : Set.of();
            }

            @Override
            public IoSupplier<InputStream> getResource(PackType type, ResourceLocation id) {
                return type == PackType.CLIENT_RESOURCES ? VirtualKubeJSDataPack.open(data.get(id)) : null;
            }

            @Override
            public void listResources(PackType type, String namespace, String folder, BiConsumer<ResourceLocation, IoSupplier<InputStream>> output) {
                if (type == PackType.CLIENT_RESOURCES) {
                    VirtualKubeJSDataPack.list(data, namespace, folder, output);
                }
            }

            @Override
            public String packId() {
                return "kubejs:generated_assets";
            }
        };
    }
}
