// Stand-in for Tetra 6's MaterialData: one material file and the items that are that material.
package se.mickelus.tetra.module.data;

import java.util.Arrays;

import net.minecraft.resources.ResourceLocation;

public class MaterialData {
    public String key;
    public Items material;

    public static class Items {
        public String[] items;

        public boolean has(ResourceLocation item) {
            return items != null && Arrays.asList(items).contains(item.toString());
        }
    }
}
