// Stand-in for Tetra 6's LockedRequirement: met when the workbench has unlocked its key.
package se.mickelus.tetra.module.schematic.requirement;

import java.util.Arrays;

import net.minecraft.resources.ResourceLocation;
import se.mickelus.tetra.module.schematic.CraftingContext;

public class LockedRequirement implements CraftingRequirement {
    private ResourceLocation key;

    @Override
    public boolean test(CraftingContext context) {
        return context.unlocks != null && Arrays.asList(context.unlocks).contains(key);
    }
}
