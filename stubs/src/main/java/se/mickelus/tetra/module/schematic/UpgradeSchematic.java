// Stand-in for Tetra 6's UpgradeSchematic: a workbench recipe for a module slot.
package se.mickelus.tetra.module.schematic;

import net.minecraft.world.item.ItemStack;

public interface UpgradeSchematic {
    String getKey();

    String[] getSources();

    boolean isRelevant(ItemStack stack);

    boolean isApplicableForSlot(String slot, ItemStack stack);

    boolean matchesRequirements(CraftingContext context);

    boolean isHoning();

    boolean acceptsMaterial(ItemStack target, String slot, int materialSlot, ItemStack material);
}
