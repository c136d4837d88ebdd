// Stand-in for Tetra 6's NotRequirement: met when its requirement is not.
package se.mickelus.tetra.module.schematic.requirement;

import se.mickelus.tetra.module.schematic.CraftingContext;

public class NotRequirement implements CraftingRequirement {
    private CraftingRequirement requirement;

    @Override
    public boolean test(CraftingContext context) {
        return requirement != null && !requirement.test(context);
    }
}
