// Stand-in for Tetra 6's IModularItem: an item built from modules in named slots.
package se.mickelus.tetra.items.modular;

import net.minecraft.world.item.ItemStack;

public interface IModularItem {
    String[] getMajorModuleKeys(ItemStack stack);

    String[] getMinorModuleKeys(ItemStack stack);

    void clearCaches();

    /** True when the stack's tag has int honing_available > 0. */
    static boolean isHoneable(ItemStack stack) {
        return stack.getTag() != null && stack.getTag().getInt("honing_available") > 0;
    }
}
