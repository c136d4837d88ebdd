// Stand-in for Tetra 6's SlotRequirement: met when the context's slot is its slot.
package se.mickelus.tetra.module.schematic.requirement;

import se.mickelus.tetra.module.schematic.CraftingContext;

public class SlotRequirement implements CraftingRequirement {
    private String slot;

    @Override
    public boolean test(CraftingContext context) {
        return slot != null && slot.equals(context.slot);
    }
}
