// Stand-in for Forge 47's ForgeRegistries: the item and attribute registries.
package net.minecraftforge.registries;

import net.minecraft.world.item.Item;

public final class ForgeRegistries {
    public static final IForgeRegistry<Item> ITEMS = new IForgeRegistry<>();
    /** Attribute objects are not modelled: the registry holds each attribute's id. */
    public static final IForgeRegistry<Object> ATTRIBUTES = new IForgeRegistry<>();

    private ForgeRegistries() {
    }
}
